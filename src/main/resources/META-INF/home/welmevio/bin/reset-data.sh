#!/bin/sh
# Resets the data the agent wrote: the CSV files and logs under /home/welmevio/var and the kept
# logs of /home/welmevio/logs.
rm -f /home/welmevio/var/csvs/* /home/welmevio/var/log/* /home/welmevio/logs/*
exit 0
