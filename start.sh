#!/usr/bin/env bash
# Builds PicoScoop, starts the stand-in server on localhost:8380 (the JAD's PicoScoop-Server),
# then the MIDlet from its JAD in MicroEmulator's window. Closing the window stops the server.
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests package
CP="target/classes:target/test-classes:$(cat target/run.classpath)"
java -cp "$CP" com.weldatec.standin.StandInServer 8380 stubs &
SERVER=$!
trap 'kill $SERVER' EXIT
sleep 1
java -cp "$CP" org.microemu.app.Main target/PicoScoop.jad
