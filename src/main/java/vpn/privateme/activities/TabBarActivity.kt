package vpn.privateme.activities

/**
 * Request codes kept distinct so returned results can be told apart.
 */
const val signChooserRequest = 1111
const val qrRequest = 12342
const val verifierRequest = 12454
