#!/bin/sh
# Sample launcher of the stand-in program (stubs/): the updater adds new jars to its class path argument.
java -cp classes com.mym2.m2crm.M2CRMMain "$@"
