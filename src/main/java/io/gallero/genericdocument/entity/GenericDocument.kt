package io.gallero.genericdocument.entity

/** The recognized document of an IdScanResult. */
class GenericDocument
