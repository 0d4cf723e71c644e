#!/usr/bin/env bash
# Starts the ScoreNet stand-in (stubs/ScoreNetServer.java) on this machine, then the game in
# MicroEmulator's window with its HTTP connections pointed at the stand-in.
# Needs a display; under Xvfb: xvfb-run -a bash start.sh
set -e
cd "$(dirname "$0")"
port=${SCORENET_PORT:-8089}
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
java stubs/ScoreNetServer.java "$port" &
trap 'kill $!' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -cp "$(cat target/cp.txt)" \
    org.microemu.app.Main target/firby-1.0.jar
