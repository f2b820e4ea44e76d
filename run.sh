#!/bin/sh
# Builds the game and starts it in the MicroEmulator window (see README.md).
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.includeScope=test \
    -DincludeGroupIds=org.microemu,asm -Dmdep.outputFile=target/emulator.cp
exec java -cp "$(cat target/emulator.cp)" org.microemu.app.Main "$@" target/GloftHUNT.jad
