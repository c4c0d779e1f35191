#!/bin/bash
# Starts the local RabbitMQ broker (AMQP on 127.0.0.1:5672, management API on 15672) unless it already runs.
if rabbitmqctl -q status >/dev/null 2>&1; then exit 0; fi
rabbitmq-plugins enable --offline rabbitmq_management >/dev/null
rabbitmq-server -detached
for i in $(seq 90); do
  rabbitmqctl -q await_startup >/dev/null 2>&1 && exit 0
  sleep 1
done
echo "RabbitMQ did not start" >&2
exit 1
