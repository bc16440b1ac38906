#!/usr/bin/env bash
# Starts Talkline as a user runs it: prosody (the real XMPP server, with Cyrus SASL for DIGEST-MD5,
# installed from Debian's packages when missing), the registration and translation stand-ins from
# stubs/, then the MIDlet suite in MicroEmulator's window. Run as root: the stand-ins listen on ports
# 80 and 443.
set -e
cd "$(dirname "$0")"
packages="prosody prosody-modules lua-cyrussasl sasl2-bin libsasl2-modules"
dpkg -s $packages > /dev/null 2>&1 || DEBIAN_FRONTEND=noninteractive apt-get install -y $packages
mkdir -p /var/lib/talkline-prosody
mvn -B -q package -DskipTests
pids=""
trap 'kill $pids 2> /dev/null' EXIT
if ! pgrep -f "stubs/prosody.cfg.lua" > /dev/null; then
    SASL_CONF_PATH="$PWD/stubs/sasl" prosody --config stubs/prosody.cfg.lua -F > /tmp/talkline-prosody.log 2>&1 &
    pids="$pids $!"
fi
java stubs/RegistrationService.java & pids="$pids $!"
java stubs/TranslateService.java & pids="$pids $!"
java -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/stubs.jks \
    -Djavax.net.ssl.trustStorePassword=changeit -Dfile.encoding=ISO-8859-1 \
    -cp "$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar" \
    org.microemu.app.Main target/talkline.jar
