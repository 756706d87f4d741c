package net.ixnotix.praecomanager

/** One uploaded attachment. */
class UploadedAttachment(val token: String, val name: String, val sizeLabel: String)
