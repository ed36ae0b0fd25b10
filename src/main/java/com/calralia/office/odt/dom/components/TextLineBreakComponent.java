/*
 * Represents a line break inside a text span, adding only a constructor to the inherited span
 * behaviour.
 */
package com.calralia.office.odt.dom.components;

import com.calralia.office.odf.DLNode;

public class TextLineBreakComponent extends TextSpan_Base {

    public TextLineBreakComponent(ComponentContext parentContext, DLNode<Object> textLineBreakNode, int componentNumber) {
        super(parentContext, textLineBreakNode, componentNumber);
    }
}
