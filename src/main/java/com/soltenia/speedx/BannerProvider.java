/*
 * Holds a Provider together with an int fill value.
 */
package com.soltenia.speedx;

class BannerProvider
{
	int fill;
	Provider provider;
}
