package com.apptimize;

/**
 * Records a call on a window root for one fragment. It builds a ParamMap from a fixed method name,
 * the fragment's runtime class and its position, then adds it to the root along with the fragment
 * tree owner's client. The method name is computed once, when the class loads, by the local decode
 * helper.
 */
class FragmentViewTask extends DebugFlags {


    final FragmentTree fragmentTree;
    final Object fragment;
    final int position;
    final WindowRoot rootNode;

    FragmentViewTask(final FragmentTree fragmentTree, final Object fragment, final int position, final WindowRoot rootNode)
    {
        this.fragmentTree = fragmentTree;
        this.fragment = fragment;
        this.position = position;
        this.rootNode = rootNode;
    }

    @Override
    public void run()
    {
        final ParamMap rc = ViewPathFactory.create(invokeMethodName, fragment.getClass(), null, position);
        rootNode.addCall(rc, fragmentTree.owner.client);
    }

    private static final String invokeMethodName = decode("");

    // XOR-decodes an obfuscated string literal
    private static String decode(final String encoded)
    {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            // The five keys repeat along the string: index i takes the key for i % 5, so index 7
            // uses case 2 (91).
            switch (i % 5) {
                case 0:
                    key = 79;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 68;
                    break;
                default:
                    key = 1;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded names share one String instance.
        return new String(chars).intern();
    }
}
