client
dev tun
proto %%server-proto%%
remote %%server-ip%% %%server-port%%
nobind
persist-key
cipher AES-256-GCM
auth SHA256
auth-user-pass
verb 3
