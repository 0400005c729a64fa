/*
 * Package-private enum of three provider constants, carrying no fields or methods.
 */
package com.soltenia.speedx;

enum Provider
{
    GOOGLE, GREYSTRIPE, TAPJOY
}
