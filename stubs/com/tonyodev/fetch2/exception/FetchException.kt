// Stand-in for Fetch's FetchException: thrown by a closed or unconfigured download manager.
package com.tonyodev.fetch2.exception

class FetchException(message: String) : RuntimeException(message)
