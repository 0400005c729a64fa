// Stand-in for the PlayHaven SDK: an API request, as named in delegate callbacks.
package com.playhaven.src.common;

public class PHAPIRequest {
}
