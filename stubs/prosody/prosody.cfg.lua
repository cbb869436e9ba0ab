-- prosody for the tests and the README's start: loopback only, no TLS,
-- stream management and pubsub. start-prosody.sh copies it to /tmp/icp-prosody.
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
http_ports = { }
https_ports = { }

data_path = "/tmp/icp-prosody/data"
pidfile = "/tmp/icp-prosody/prosody.pid"
log = { info = "/tmp/icp-prosody/prosody.log" }

admins = { "backend@localhost" }
authentication = "internal_hashed"
c2s_require_encryption = false
s2s_require_encryption = false

modules_enabled = {
    "roster";
    "saslauth";
    "disco";
    "smacks";
    "ping";
    "offline";
    "posix";
}
modules_disabled = { "s2s"; "tls" }

VirtualHost "localhost"

Component "pubsub.localhost" "pubsub"
