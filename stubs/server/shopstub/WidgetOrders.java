/*
 * Stand-in shop server: the home-screen widget's order list. The widget posts page and wk_token to
 * route=api/wkrestapi/customer/getOrders itself (not through ApiRequest); ShopServer.handle turns that
 * query into the route name "customer/getOrders" like any other API call.
 */
package shopstub;

final class WidgetOrders {

    private WidgetOrders() {
    }

    static void register(final ShopServer server) {
        // The same list as the account screen's getOrders: the logged-in customer's orders, newest first, by page.
        server.route("customer/getOrders", (session, form) -> server.routes.get("getOrders").answer(session, form));
    }
}
