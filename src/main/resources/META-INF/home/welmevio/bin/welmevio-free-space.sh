#!/bin/sh
# Frees disk space: while the file system of /home/welmevio is fuller than LIMIT percent (first
# argument, 90 by default), removes the oldest compressed log or CSV file.
LIMIT=${1:-90}
while [ "$(df -P /home/welmevio | awk 'NR==2 {print int($5)}')" -gt "$LIMIT" ]; do
	f=$(ls -tr /home/welmevio/logs/*.gz /home/welmevio/var/log/*.gz /home/welmevio/var/csvs/*.gz 2>/dev/null | head -n 1)
	[ -z "$f" ] && break
	rm -f "$f"
done
exit 0
