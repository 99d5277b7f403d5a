package com.selsatia.quickkit.net.http

const val DEBUG = true
