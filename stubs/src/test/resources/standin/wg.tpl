[Interface]
PrivateKey = {{PRIVATE_KEY}}
Address = {{IP}}
DNS = 10.7.0.1

[Peer]
PublicKey = {{PUBLIC_KEY}}
Endpoint = {{SERVER}}:{{PORT}}
AllowedIPs = 0.0.0.0/0
