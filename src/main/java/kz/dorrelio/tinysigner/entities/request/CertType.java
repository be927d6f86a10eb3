/*
 * Selects which certificates qualify: all, personal or legal.
 */
package kz.dorrelio.tinysigner.entities.request;

public enum CertType {
    ALL,
    PERSONAL,
    LEGAL
}
