/*
 * When run, builds a view selector that describes the fragment by a fixed kind string, the
 * fragment's runtime class and its position. It then adds that selector to the root node along
 * with the parent node's owner state. The static block produces the kind string once.
 */
package com.apptimize;

class FragmentNodeTask implements Runnable {
    final ParentNode parent;
    final Object fragment;
    final int pos;
    final RootNode rootNode;
    private static final String fragmentKind;

    static {
        // Decodes the string constant.
        char[] chars = "".toCharArray();
        int i = 0;
        // Character i is XORed with the mask at index i % 5, a cycle of five values.
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 112;
                    break;
                case 1:
                    mask = 109;
                    break;
                case 2:
                    mask = 14;
                    break;
                case 3:
                    mask = 67;
                    break;
                default:
                    mask = 95;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        fragmentKind = new String(chars).intern();
    }

    FragmentNodeTask(ParentNode parentNode, Object fragment, int pos, RootNode rNode) {
        this.parent = parentNode;
        this.fragment = fragment;
        this.pos = pos;
        this.rootNode = rNode;
    }

    @Override
    public void run() {
        // fragment must be non-null here because its runtime class is read, and null fills the
        // argument slot between class and position.
        ViewSelector selector = SelectorFactory.create(fragmentKind, fragment.getClass(), null, pos);
        rootNode.add(selector, this.parent.owner.state);
    }
}
