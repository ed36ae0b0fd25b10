/*
 * Represents a tab character inside a text span, adding only a constructor to the inherited span
 * behaviour.
 */
package com.calralia.office.odt.dom.components;

import com.calralia.office.odf.DLNode;

public class TextTabComponent extends TextSpan_Base {

    public TextTabComponent(ComponentContext parentContext, DLNode<Object> textTabNode, int componentNumber) {
        super(parentContext, textTabNode, componentNumber);
    }
}
