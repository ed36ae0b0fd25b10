/*
 * Walks the content of a text span and turns each supported child node into its matching
 * component, one at a time. Callers pass the previous child's context and component to get the
 * next one. Numbering continues from the previous component, and null marks the end of the span.
 */
package com.calralia.office.odt.dom.components;

import com.calralia.office.odf.DLNode;
import com.calralia.office.odt.dom.Annotation;
import com.calralia.office.odt.dom.AnnotationEnd;
import com.calralia.office.odt.dom.DrawFrame;
import com.calralia.office.odt.dom.Shape;
import com.calralia.office.odt.dom.Text;
import com.calralia.office.odt.dom.TextField;
import com.calralia.office.odt.dom.TextLineBreak;
import com.calralia.office.odt.dom.TextSpan;
import com.calralia.office.odt.dom.TextTab;

public class TextSpanContext extends ComponentContext {

    public TextSpanContext(ComponentContext parentContext, DLNode<Object> textSpanNode) {
        super(parentContext, textSpanNode);
    }

    @Override
    public Component getNextChildComponent(ComponentContext previousChildContext, Component previousChildComponent) {
        int nextComponentNumber = previousChildComponent != null ? previousChildComponent.getNextComponentNumber() : 0;

        // Nodes of any type not listed below produce no component and are skipped, as are Text
        // nodes with empty text. Because numbers come from the previous component, skipped nodes
        // leave no gap in the numbering.
        for (DLNode<Object> nextNode = previousChildContext != null ? previousChildContext.getNode().next : ((TextSpan) getNode().getObject()).getContent().getFirstNode(); nextNode != null; nextNode = nextNode.next) {
            final Object child = nextNode.getObject();
            if (child instanceof Text) {
                // empty text objects are skipped
                if (!((Text)child).getText().isEmpty())
                    return new TextComponent(this, nextNode, nextComponentNumber);
            } else
            if (child instanceof TextTab)
                return new TextTabComponent(this, nextNode, nextComponentNumber);
            else
            if (child instanceof TextLineBreak)
                return new TextLineBreakComponent(this, nextNode, nextComponentNumber);
            else
            if (child instanceof TextField)
                return new TextFieldComponent(this, nextNode, nextComponentNumber);
            else
            if (child instanceof DrawFrame)
                return new FrameComponent(this, nextNode, nextComponentNumber);
            else
            if (child instanceof Shape)
                return new ShapeRootComponent(this, nextNode, nextComponentNumber);
            else
            if (child instanceof Annotation)
                return new AnnotationComponent(this, nextNode, nextComponentNumber);
            else
            if (child instanceof AnnotationEnd)
                return new AnnotationEndComponent(this, nextNode, nextComponentNumber);
        }
        // Reached when no node after the starting point maps to a component.
        return null;
    }
}
