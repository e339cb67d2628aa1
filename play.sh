#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator's phone window, with the score server stand-in
# (stubs/ScoreServer.java) on port 80 of this machine; stubs/hosts points the server's name there.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java stubs/ScoreServer.java 80 stubs/uploads.txt &
server=$!
trap 'kill $server' EXIT
java -Djdk.net.hosts.file=stubs/hosts -cp "device:target/classes:$(cat target/classpath.txt)" \
	org.microemu.app.Main --device phone/device.xml MainApp
