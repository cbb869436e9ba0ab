#!/bin/bash
# Starts a fresh prosody on loopback (run as root) with the accounts
# device@localhost (password device) and backend@localhost (password backend).
set -e
DIR=/tmp/icp-prosody
CFG=$DIR/prosody.cfg.lua
HERE=$(cd "$(dirname "$0")" && pwd)

if [ -f $DIR/prosody.pid ]; then
    kill "$(cat $DIR/prosody.pid)" 2>/dev/null || true
fi
# any other prosody (the process is "lua5.4 /usr/bin/prosody ...")
PIDS=$(pgrep -f '/usr/bin/prosody( |$)' || true)
[ -n "$PIDS" ] && kill $PIDS || true
for i in $(seq 1 20); do
    pgrep -f '/usr/bin/prosody( |$)' >/dev/null || break
    sleep 0.5
done

rm -rf $DIR
mkdir -p $DIR/data $DIR/certs
cp "$HERE/prosody.cfg.lua" $CFG
chown -R prosody:prosody $DIR

prosodyctl --config $CFG register device localhost device
prosodyctl --config $CFG register backend localhost backend

setpriv --reuid=prosody --regid=prosody --init-groups prosody --config $CFG -F > $DIR/prosody.out 2>&1 &

for i in $(seq 1 60); do
    if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
        echo "prosody is up on 127.0.0.1:5222 (log: $DIR/prosody.log)"
        exit 0
    fi
    sleep 0.5
done
echo "prosody did not start, see $DIR/prosody.log and $DIR/prosody.out" >&2
exit 1
