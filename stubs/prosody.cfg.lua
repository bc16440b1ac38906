-- Configuration of the real XMPP server, Debian's prosody, for running Talkline on this machine
-- (not a stand-in). Start: SASL_CONF_PATH=stubs/sasl prosody --config stubs/prosody.cfg.lua -F
-- Accounts, in Cyrus SASL's sasldb (stubs/sasl/prosody.conf):
--   saslpasswd2 -f /var/lib/talkline-prosody/sasldb2 -c -u messenger.example -a prosody alice
-- No TLS, so login is DIGEST-MD5 through Cyrus SASL (Talkline sends PLAIN over SSL only), and no
-- s2s, so that requests to the gateways' domains are answered with an error at once.
data_path = "/var/lib/talkline-prosody"
pidfile = "/var/lib/talkline-prosody/prosody.pid"
run_as_root = true
log = { info = "*console" }
certificates = "/etc/prosody/certs"
modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; "version"; "posix" }
modules_disabled = { "s2s" }
c2s_ports = { 5222 }
c2s_require_encryption = false
authentication = "cyrus"
disable_sasl_mechanisms = { }

VirtualHost "messenger.example"
