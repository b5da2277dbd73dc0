// Stand-in for the host's view context: the view being served, its request and its table state.
package com.adventnet.client.view.web;

import javax.servlet.http.HttpServletRequest;

public class ViewContext {

    private final String uniqueId;
    private final HttpServletRequest request;
    private final ViewModel model;

    public ViewContext(String uniqueId, HttpServletRequest request, Object state) {
        this.uniqueId = uniqueId;
        this.request = request;
        this.model = new ViewModel(state);
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public ViewModel getModel() {
        return model;
    }

    public static class ViewModel {
        private final Object state;

        ViewModel(Object state) {
            this.state = state;
        }

        public Object getState() {
            return state;
        }
    }
}
