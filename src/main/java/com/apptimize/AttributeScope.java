/*
 * Selects which attribute map VariableStore changes; clearing SESSION leaves USER untouched.
 */
package com.apptimize;

/**
 * The scopes user attributes are kept in; plain attribute calls act on USER
 */
public enum AttributeScope {
    USER, SESSION
}
