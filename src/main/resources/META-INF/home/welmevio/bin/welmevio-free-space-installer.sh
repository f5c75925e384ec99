#!/bin/sh
# Runs welmevio-free-space.sh every hour: adds it, once, to the crontab of the user.
( crontab -l 2>/dev/null | grep -v welmevio-free-space.sh; echo "0 * * * * /home/welmevio/bin/welmevio-free-space.sh" ) | crontab -
