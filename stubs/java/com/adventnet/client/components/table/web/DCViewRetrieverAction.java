// Stand-in for the host's product view controller base: the same hook as DMViewRetrieverAction.
package com.adventnet.client.components.table.web;

public class DCViewRetrieverAction extends DMViewRetrieverAction {
}
