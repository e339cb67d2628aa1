#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator's phone window, with the score server stand-in
# (stubs/ScoreServer.java) on port 8765 of this machine; the JVM's proxy settings hand the upload to it.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java stubs/ScoreServer.java 8765 stubs/uploads.txt &
server=$!
trap 'kill $server' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8765 -cp "device:target/classes:$(cat target/classpath.txt)" \
	org.microemu.app.Main --device phone/device.xml MainApp
