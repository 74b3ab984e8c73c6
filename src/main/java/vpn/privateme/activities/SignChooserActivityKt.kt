package vpn.privateme.activities

const val signInRequest: Int = 56565
const val signUpRequest: Int = 56566
const val vkRequest: Int = 33333

const val googleRequest = 44444
