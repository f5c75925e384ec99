#!/bin/sh
# Stops the scloud process, when one runs.
pkill -x scloud
exit 0
