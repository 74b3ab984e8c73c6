// Stand-in for the Adapty 1.x SDK's PaywallModel (billing, not rebuilt).
package com.adapty.models

class PaywallModel(val developerId: String)
