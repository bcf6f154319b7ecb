#!/usr/bin/env bash
# Starts the stand-ins for the remote API and the game's jars (see stubs/ApiServer.java and stubs/Game.java).
# Usage, from the project's root after `mvn package`: stubs/start.sh [data folder] [port]   (stubs/data, 8089)
# Builds the stand-in game into a jar under each app's jar_file of apps.csv (into <data>/apps/), copies
# target/jalrolix_1.7.1.jar under each launcher's jar_file (into <data>/launchers/), then starts ApiServer.
set -eu
data=${1:-stubs/data}
port=${2:-8089}
classes=$(mktemp -d)
javac -d "$classes" stubs/Game.java
mkdir -p "$data/apps" "$data/launchers"
tail -n +2 "$data/apps.csv" | while IFS=';' read -r id version type jar launcher; do
	if [ "$launcher" = 1 ]; then
		cp target/jalrolix_1.7.1.jar "$data/launchers/$jar"
	else
		jar cfe "$data/apps/$jar" Game -C "$classes" Game.class
	fi
done
exec java stubs/ApiServer.java "$data" "$port"
