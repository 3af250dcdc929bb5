#!/bin/sh
# Stand-in for WebSphere 6.1's bin/stopServer.sh: stops a server of the default profile
# (stopServer.sh server1 [-username u -password p]). Runs the stand-in server class from $WAS_HOME/lib.
WAS_HOME=$(cd "$(dirname "$0")/.." && pwd)
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" -cp "$WAS_HOME/lib/*" -Dwas.install.root="$WAS_HOME" com.ibm.ws.standin.Server stop "$@"
