/*
 * Checked exception with only a default constructor, so it carries no message or cause.
 */
package com.branovik.base.exception;

public class CertificateException extends Exception {
}
