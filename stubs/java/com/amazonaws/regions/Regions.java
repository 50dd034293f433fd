package com.amazonaws.regions;

/**
 * Stand-in for the AWS SDK's region list (a sign-in service is not rebuilt here): the one region the SDK names.
 */
public enum Regions {
    /**
     * SDK lists more.
     */
    US_EAST_1
}
