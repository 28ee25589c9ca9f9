#!/bin/bash
# send.sh NICKNAME 'JSON': sends JSON as is to the connected player NICKNAME through the game
# server stand-in (e.g. '{"action": 32, "message": "Hi", "link": "leaderboards"}' or '{"action": 15}').
# Fails when that player is not connected.
[ $# -eq 2 ] || { echo "usage: $0 NICKNAME 'JSON'" >&2; exit 2; }
curl -sS -f --data-binary "$2" --url-query "to=$1" http://127.0.0.1:8090/send
