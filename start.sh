#!/usr/bin/env bash
# Builds the plugins and starts JiraStandIn with both loaded, on http://localhost:2990/jira (-Djira.port=N for another port).
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
exec java "$@" -cp "stubs/target/*:001_plugins/target/*:002_actions/target/*:$(cat stubs/target/classpath.txt)" jira.standin.JiraStandIn
