#!/bin/sh
# Keeps the rotated agent logs: moves the compressed logs of /home/welmevio/var/log to
# /home/welmevio/logs.
mkdir -p /home/welmevio/logs
for f in /home/welmevio/var/log/*.gz; do
	[ -e "$f" ] && mv "$f" /home/welmevio/logs/
done
exit 0
