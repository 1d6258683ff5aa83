/*
 * Exposes the current servlet request, response and context to code that has no direct access to
 * them. doFilter binds the request and response to thread-locals while the rest of the chain runs
 * and clears them afterwards, even when an exception is thrown. init registers the web
 * application's ServletContext in a static map keyed by its display name, and destroy removes it.
 * getContext maps the current request's context path onto that map.
 */
package com.nortetix.infrastructure;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class ServletEnvironmentFilter implements Filter {
    private static ThreadLocal<ServletRequest> requestField = new ThreadLocal<ServletRequest>();
    private static ThreadLocal<ServletResponse> responseField = new ThreadLocal<ServletResponse>();
    /**
     * Set only on the thread that ran init, so getContext without a bound request sees it only on
     * that thread and returns null elsewhere.
     */
    private static ThreadLocal<ServletContext> initialContext = new ThreadLocal<ServletContext>();
    private static final Map<String, ServletContext> contexts = new HashMap<String, ServletContext>();
    private String contextName;

    public void init(FilterConfig config) throws ServletException {
        initialContext.set(config.getServletContext());
        contextName = config.getServletContext().getServletContextName();
        synchronized(contexts) {
            // Two applications with the same display name share one key: the later init replaces
            // the earlier entry, and either destroy removes it.
            contexts.put(contextName, config.getServletContext());
        }
    }

    public void destroy() {
        synchronized(contexts) {
            contexts.remove(contextName);
        }
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        requestField.set(request);
        responseField.set(response);
        try {
            chain.doFilter(request, response);
        } finally {
            requestField.remove();
            responseField.remove();
        }
    }

    public static ServletRequest getRequest() {
        return requestField.get();
    }

    public static ServletResponse getResponse() {
        return responseField.get();
    }

    public static ServletContext getContext() {
        if(getRequest() == null)
            return initialContext.get();

        if (getRequest() instanceof HttpServletRequest) {
            String path = ((HttpServletRequest) getRequest()).getContextPath();


            // Drops the leading slash, so "/shop" is looked up as "shop" and the root context's
            // "" as ""; this works only when that equals the registered display name.
            if (path.length() > 0)
                path = path.substring(1);

            return getContext(path);
        } else {
            throw new IllegalStateException("Cannot auto-detect the context name for anything but an HttpServletRequest. Please try again and specify the name of the context.");
        }
    }

    /**
     * Lookup is by display name; an unknown name, including a context path that differs from the
     * registered display name, throws IllegalArgumentException instead of returning null.
     */
    public static ServletContext getContext(String contextName) {
        ServletContext result;
        synchronized(contexts) {
            result = contexts.get(contextName);
        }
        if(result == null)
            throw new IllegalArgumentException("No such context running with name (" +contextName +"); available names are "+ contexts.values());
        return result;
    }
}
