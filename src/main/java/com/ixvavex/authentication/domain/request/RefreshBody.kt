/*
 * Empty class with no properties, so any instance carries no data.
 */
package com.ixvavex.authentication.domain.request

class RefreshBody(
)
