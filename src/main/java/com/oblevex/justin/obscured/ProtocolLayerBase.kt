/*
 * Declares an abstract Container subtype with no members of its own.
 */
package com.oblevex.justin.obscured

abstract class ProtocolLayerBase : Container()
