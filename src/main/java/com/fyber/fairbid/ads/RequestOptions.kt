package com.fyber.fairbid.ads

/** Options of an ad request; carried with the request. */
class RequestOptions
