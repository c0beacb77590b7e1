/*
 * Receives auth requests and, separately, a scope request together with the scopes granted.
 */
package com.oblevex.justin.obscured;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

public interface ScopedAuthListener {
    void onAuthRequest(AuthRequest request);

    void onScopesGranted(AuthScopeRequest request, Set<Scope> grantedScopes);
}
