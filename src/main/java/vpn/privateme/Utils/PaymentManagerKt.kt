package vpn.privateme.Utils
