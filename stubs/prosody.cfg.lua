-- Configuration of the real XMPP server, Debian's prosody, for running Talkline on this machine
-- (not a stand-in). Start: prosody --config stubs/prosody.cfg.lua -F
-- Accounts: prosodyctl --config stubs/prosody.cfg.lua register alice messenger.example secret
-- Plain authentication without TLS, and no s2s, so that requests to the gateways' domains are
-- answered with an error at once.
data_path = "/var/lib/talkline-prosody"
pidfile = "/var/lib/talkline-prosody/prosody.pid"
run_as_root = true
log = { info = "*console" }
certificates = "/etc/prosody/certs"
modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; "version"; "posix" }
modules_disabled = { "s2s" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"

VirtualHost "messenger.example"
