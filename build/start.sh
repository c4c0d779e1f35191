#!/bin/bash
# Starts the app: RabbitMQ, the server's replacement (Maven starts it) and the launcher activity in Robolectric,
# which draws the first screen to target/start-screen.png.
set -e
cd "$(dirname "$0")/.."
bash build/rabbitmq.sh
mvn -B -ntp -q test -Dtest=StartAppTest -Dsurefire.failIfNoSpecifiedTests=false
echo "First screen: $(pwd)/target/start-screen.png"
