/*
 * Fills a Tag's attributes from the text of its opening tag with a small state machine, then
 * stores the text between the first '>' and the last '<' as its compare value.
 */
package org.brarimex.tm3.penalizer2.parser.util;

import org.brarimex.tm3.penalizer2.parser.model.Tag;

public class TagUtils {

    private enum State {
        CONTENT_CONSUMER,
        START,
        TAG_ATTR_NAME,
        TAG_ATTR_VALUE
    }

    public static void extractAttributesFromTag(Tag tag) {

        char[] content = tag.getContent().toCharArray();

        State nextState = State.START;

        int first = tag.getContent().indexOf('>');
        int last = tag.getContent().lastIndexOf('<');

        String attributeName = "";
        String attrValue = "";
        StringBuilder builder = new StringBuilder();

        // Only chars before the first '>' are scanned. START waits for the first space,
        // TAG_ATTR_NAME gathers chars up to '=', and the char after '=' is skipped as the opening
        // quote. TAG_ATTR_VALUE then gathers chars up to the next '"' and stores the pair, and
        // CONTENT_CONSUMER waits for the next space to start another name. For <g id="1">text</g>,
        // first is 9 and the attribute id=1 is added.
        for (int position = 0; position < first; position++) {
            switch (nextState) {
                case START:
                    if (content[position] == '>') {
                        nextState = State.CONTENT_CONSUMER;
                        continue;
                    }

                    if (content[position] == ' ') {
                        nextState = State.TAG_ATTR_NAME;
                        continue;
                    }

                    nextState = State.START;

                    break;
                case TAG_ATTR_NAME:
                    if (content[position] == '=') {
                        // skip the opening quote of the value
                        nextState = State.TAG_ATTR_VALUE;
                        position++;

                        continue;
                    }

                    attributeName += content[position];
                    nextState = State.TAG_ATTR_NAME;

                    break;
                case TAG_ATTR_VALUE:
                    if (content[position] == '"') {
                        tag.addAttribute(attributeName, attrValue);
                        attributeName = "";
                        attrValue = "";

                        nextState = State.CONTENT_CONSUMER;
                        continue;
                    }

                    attrValue += content[position];
                    nextState = State.TAG_ATTR_VALUE;

                    break;
                case CONTENT_CONSUMER:
                    if (content[position] == ' ') {
                        nextState = State.TAG_ATTR_NAME;
                    }
                    break;
                default:
                    break;
            }
        }

        // With no '<' after index 0, as in a lone <x/>, the compare value stays empty; in the
        // example above, indexes 10 to 13 give "text".
        if (last > 0) {
            for (int i = first + 1; i < last; i++) {
                builder.append(content[i]);
            }
        }

        tag.setCompareValue(builder.toString());
    }
}
