#!/bin/sh
# Starts the loopback SIP registrar stand-in (Debian's kamailio with stubs/sip/kamailio.cfg).
# Usage: run-kamailio.sh [port] [--fg]   (or FG=1)
#   port  UDP port on 127.0.0.1 (default 5070)
#   --fg  stay in the foreground (logs to stderr); otherwise runs in the background, logs to
#         $DIR/kamailio.log and returns once the port is open.
# Writes the pid to $DIR/kamailio.pid, DIR=${KAMAILIO_DIR:-/tmp/kamailio-<port>}.
# Stop: kill "$(cat /tmp/kamailio-<port>/kamailio.pid)"
PORT=${1:-5070}
FG=${FG:-}
[ "${2:-}" = "--fg" ] && FG=1
HERE=$(cd "$(dirname "$0")" && pwd)
DIR=${KAMAILIO_DIR:-/tmp/kamailio-$PORT}
mkdir -p "$DIR"
set -- -f "$HERE/kamailio.cfg" -A "SIP_PORT=$PORT" -Y "$DIR" -w "$DIR" -m 32 -M 8 -E -DD
if [ "$FG" = 1 ]; then
	echo $$ >"$DIR/kamailio.pid"
	exec kamailio "$@"
fi
kamailio "$@" >"$DIR/kamailio.log" 2>&1 &
echo $! >"$DIR/kamailio.pid"
i=0
while [ $i -lt 50 ]; do
	if grep -qi " 0100007F:$(printf %04X "$PORT") " /proc/net/udp; then
		exit 0
	fi
	if ! kill -0 "$(cat "$DIR/kamailio.pid")" 2>/dev/null; then
		cat "$DIR/kamailio.log" >&2
		exit 1
	fi
	sleep 0.1
	i=$((i + 1))
done
echo "kamailio did not open udp 127.0.0.1:$PORT" >&2
exit 1
