/*
 * Resolves image paths against Api.baseUrl: "a.png" and "/a.png" both become baseUrl + "/a.png".
 */
package net.ixnotix.praecomanager

/** Turns a site image path into something the image loader can fetch. */
fun absoluteUrl(img: String) = when {
    img.startsWith("http://") || img.startsWith("https://") -> img
    img.startsWith("/") -> Api.baseUrl + img
    else -> "${Api.baseUrl}/$img"
}
