#!/bin/bash
# Starts the local RabbitMQ broker (AMQP on 127.0.0.1:5672, management API on 15672) unless it already runs.
# The node gets more file handles than the default 1024: with 1024 it stalls while recovering many durable queues.
if timeout 30 rabbitmqctl -q status >/dev/null 2>&1; then exit 0; fi
rabbitmq-plugins enable --offline rabbitmq_management >/dev/null
cd /var/lib/rabbitmq
su rabbitmq -s /bin/sh -c 'ulimit -n 65536 2>/dev/null || ulimit -n $(ulimit -Hn); /usr/lib/rabbitmq/bin/rabbitmq-server -detached'
for i in $(seq 90); do
  timeout 10 rabbitmqctl -q await_startup --timeout 5 >/dev/null 2>&1 && exit 0
  sleep 1
done
echo "RabbitMQ did not start" >&2
exit 1
