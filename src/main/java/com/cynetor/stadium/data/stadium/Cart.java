package com.cynetor.stadium.data.stadium;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The quantity of a product is the number of per-unit modifier sets stored under its menu item
 * uuid. m_Products keeps insertion order and holds a product for each uuid whose quantity is above
 * 0.
 */
public class Cart
{
    protected Menu m_Menu;
    protected Stand m_Stand;
    protected Map<String,Product> m_Products = new LinkedHashMap<String,Product>( );
    protected Map<String,ArrayList<Set<String>>> modifiersLists = new HashMap<String,ArrayList<Set<String>>>();
    /**
     * Weak keys let listeners that nothing else references drop out without a removeListener call;
     * the value is unused.
     */
    protected Map<Listener,Void> m_Listerners = new WeakHashMap<Listener,Void>();
    /**
     * Limits the alcohol warning to one showing per Cart instance.
     */
    private boolean alcoholWarnMessageShowed = false;

    /**
     * Retrieves the collection of products in the <code>Cart</code>.
     * @return A <code>Collection</code> of <code>Products</code>.
     */
    public Collection<Product> getProducts( )
    {
        return m_Products.values( );
    }

    /**
     * Retrieves the quantity of a <code>Product</code> in the <code>Cart</code>.
     * @param product The <code>Product</code> to retrieve the quantity.
     * @return The quantity of the <code>Product</code>. If the product is not in the <code>Cart</code>, then 0 is returned.
     */
    public int getQuantityForProduct( Product product )
    {
        // Keyed by menu item uuid, so Product objects sharing a uuid share one quantity.
        String key = product.getMenuItemUuid();
        ArrayList<Set<String>> modifiersList =
                key != null ? modifiersLists.get( key ) : null;

        return modifiersList != null ? modifiersList.size() : 0;
    }

    /**
     * Retrieves the quantity of a <code>ProductGroup</code> in the <code>Cart</code>.
     * @param productGroup The <code>ProductGroup</code> to retrieve the quantity.
     * @return The quantity of the <code>ProductGroup</code>. If the <code>Product</code> is not in the
     *         <code>Cart</code>, then 0 is returned.
     */
    public int getQuantityForProductGroup( ProductGroup productGroup )
    {
        int quantity = 0;
        for ( Product productVariant : productGroup.getProductVariants() )
        {
            quantity += getQuantityForProduct( productVariant );
        }
        return quantity;
    }

    /**
     * Sets the product quantity in the <code>Cart</code>.
     * @param product The <code>Product</code> to change the quantity in the <code>Cart</code>.
     * @param quantity The new quantity for the product. If <code>quantity</code> is 0, the product
     *                 will be removed from the cart. A negative <code>quantity</code> is treated as 0.
     */
    public void setProductQuantity( Product product, int quantity )
    {
        // Null products, products without a uuid, a missing menu and a menu with orders disabled
        // are all ignored silently.
        String productItemKey = product != null ? product.getMenuItemUuid() : null;

        // Is our orders yet enabled at the stand?
        if ( ( productItemKey == null ) || ( m_Menu == null ) || ( m_Menu.isOrdersEnabled() == false ) )
        {
            return;
        }

        if ( quantity < 0 )
        {
            quantity = 0;
        }
        // When the quantity is unchanged, no dialog appears and no listener is called.
        if ( quantity != getQuantityForProduct( product ) )
        {
        	ProductInfo productInfo = product.getProductInfo();
        	
        	// The warning is shown before the limit check, so it appears even when the change is
        	// then refused.
        	if (productInfo.isAlcohol() && (m_Stand.getAlcoholWarningMessage() != null) && (!alcoholWarnMessageShowed))
        	{
        		showAlcoholWarningMessage();
        	}
        	
        	// "old" is the alcohol unit count in the cart now. "new" is that count with this
        	// product's units replaced by the requested quantity.
        	int oldAlchoholProductQuantity = 0;
        	int newAlchoholProductQuantity = 0;
        	
        	// A limit of 0 or less means no alcohol limit applies.
        	if (m_Menu.getAlcoholLimit() > 0 && productInfo.isAlcohol())
        	{
        		// While a limit is set and alcohol is disabled, alcohol quantities cannot change
        		// at all, decreases included.
        		if (!m_Menu.isAlcoholEnabled())
        		{
        			 return;
        		}
        		
        		for (Product cartProduct : m_Products.values())
        		{
        			ProductInfo cartProductInfo = cartProduct.getProductInfo();
	                if (cartProductInfo.isAlcohol())
	                {
	                	int quantityAlchProduct = getQuantityForProduct(cartProduct);
	                	oldAlchoholProductQuantity += quantityAlchProduct;
	                	if (!cartProduct.getMenuItemUuid().equals(productItemKey))
	                	{
	                		newAlchoholProductQuantity += quantityAlchProduct;
	                	}
	                }
        		}
                newAlchoholProductQuantity += quantity;
                int totalAlcoholLimit = m_Menu.getAlcoholLimit();
                // With limit 4 and 3 other alcohol units, requesting 1 gives 4: the message shows
                // and the change applies. Requesting 2 gives 5: the message shows and the change
                // is refused.
                if (totalAlcoholLimit <= newAlchoholProductQuantity)
                {
                	showAlcoholLimitMessage();
                }
                if (totalAlcoholLimit < newAlchoholProductQuantity)
                {
                    return;
                }
            }
        	
            // Listeners run only after the new quantity is stored.
            applyQuantity( product, quantity );
            notifyListeners( "onProductQuantityChanged", product );
	
            if (m_Menu.getAlcoholLimit() > 0 && productInfo.isAlcohol())
            {
            	boolean oldAlchoholLimitReached = m_Menu.getAlcoholLimit() <= oldAlchoholProductQuantity;
            	boolean newAlchoholLimitReached = m_Menu.getAlcoholLimit() <= newAlchoholProductQuantity;
            	// Fires only when a change crosses the limit in either direction, not on every
            	// alcohol change.
            	if (oldAlchoholLimitReached != newAlchoholLimitReached)
            	{
            		notifyListeners("onAlchoholLimitAccessChanged");
            	}
            }
        }
    }

    /**
     * Grows or shrinks the per-unit list at its end, so existing units keep their modifiers. A
     * quantity of 0 removes the product from both maps.
     */
    private void applyQuantity( Product product, int quantity )
    {
    	String productItemKey = product.getMenuItemUuid();
        if ( quantity > 0 )
        {
            ArrayList<Set<String>> modifiersList = modifiersLists.get( productItemKey );
            if ( modifiersList == null )
            {
                modifiersList = new ArrayList<Set<String>>();
                modifiersLists.put( productItemKey, modifiersList );
            }
            // Once we have the modifier list, if the item has any default modifiers, apply them.
            Set<String> defaultCartModifiers;
            // The defaults are copied so that edits to a unit never reach the ProductInfo's set.
            if (product.productInfo.getDefaultModifiers() != null)
            {
            	defaultCartModifiers = new HashSet<String>(product.productInfo.getDefaultModifiers());
            }
            else
            {
            	defaultCartModifiers = new HashSet<String>();
            }

            while ( modifiersList.size() < quantity )
            {
                // Each unit gets its own set so modifiers can be toggled per unit.
                modifiersList.add( new HashSet<String>( defaultCartModifiers ) );
            }
            while ( quantity < modifiersList.size() )
            {
                // The newest units are dropped first.
                modifiersList.remove( modifiersList.size() - 1 );
            }
            m_Products.put( productItemKey, product );
        }
        else
        {
            m_Products.remove( productItemKey );
            modifiersLists.remove( productItemKey );
        }
    }
    
    private void showAlcoholWarningMessage()
    {
    	alcoholWarnMessageShowed = true;
		// The dialog needs the current MainActivity as its context.
		Context context = MainActivity.getInstance();
		AlertDialog alertMessage = new AlertDialog.Builder(context).create();
		alertMessage.setTitle(context.getResources().getString(R.string.app_name));
		alertMessage.setMessage(m_Stand.getAlcoholWarningMessage());
		alertMessage.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null);
		alertMessage.show();
    }
	
    private void showAlcoholLimitMessage()
    {
		Context context = MainActivity.getInstance();
		AlertDialog alertMessage = new AlertDialog.Builder(context).create();
		alertMessage.setTitle(context.getResources().getString(R.string.app_name));
		alertMessage.setMessage(m_Stand.getAlcoholLimitMessage());
		alertMessage.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null);
		alertMessage.show();
    }

    /**
     * Initializes the <code>Cart</code> contents from an <code>Order</code>. A <code>null</code> order will be ignored
     * and will leave the <code>Cart</code> content unchanged.
     * @param order An <code>Order</code> object that represents an order or an order in progress.
     */
    public void setOrderContent( Order order )
    {
        // m_Menu must be set before this call. A null order leaves the cart as it is.
        if ( ( order == null || false == m_Menu.isOrdersEnabled() ) )
        {
            return;
        }
        // The order replaces the cart contents rather than merging into them.
        m_Products.clear(  );
        modifiersLists.clear();
        int totalAlchoholProductQuantity = 0;
        for ( Order.Item orderItem : order.getItems() )
        {
            int quantity = orderItem.getQuantity();
            String productItemKey = orderItem.getMenuItemUuid();
            Product product = m_Menu.getProduct( orderItem.getMenuItemUuid() );
            // The delivery fee line is not a cart product: toJSON and getTotalPrice add it again.
            if ( product == null || quantity <= 0 || productItemKey == null || orderItem.isServiceFee() )
            {
                continue;
            }
            // Alcohol items are taken in order until one item's whole quantity would pass the
            // limit; that item is dropped whole. With limit 4 and items of 3, 2 and 1, the cart
            // keeps 3 and 1.
            if (m_Menu.getAlcoholLimit() > 0 && product.getProductInfo().isAlcohol())
            {
                if (!m_Menu.isAlcoholEnabled())
                {
                    productItemKey = null;
                }
                else if (m_Menu.getAlcoholLimit() < totalAlchoholProductQuantity + quantity)
                {
                    productItemKey = null;
                }
                else
                {
                    totalAlchoholProductQuantity += quantity;
                }
            }
            if (productItemKey != null)
            {
	            ArrayList<Set<String>> modifiersList = modifiersLists.get( productItemKey );
	            if ( modifiersList == null )
	            {
	                modifiersList = new ArrayList<Set<String>>();
	                modifiersLists.put( productItemKey, modifiersList );
	            }
	            else
	            {
	            	modifiersList.clear();
	            }

	            if ( m_Products.containsValue( product ) == false )
	            {
	                m_Products.put( productItemKey, product );
	            }

	            for ( Integer ix = 0; ix < quantity; ++ix )
	            {
	                Order.ModifierItem.List productEntryModifiersList;

	                // Unit ix takes the order's modifier list at the same index; units beyond
	                // those lists get the product defaults.
	                if ( ix >= 0 && orderItem.getModifiers() != null && ix < orderItem.getModifiers().size() )
	                {
	                    productEntryModifiersList  = orderItem.getModifiers().get( ix );
	                }
	                else
	                {
	                    productEntryModifiersList = null;
	                }

	                Set<String> set;
	                
	                if (productEntryModifiersList != null)
	                {
	                	set = new HashSet<String>();
	                
		                for ( Order.ModifierItem orderModifierItem : productEntryModifiersList )
		                {
		                    set.add( orderModifierItem.getMenuItemUuid() );
		                }
	                } 
	                else
	                {
	                	if (product.getProductInfo().getDefaultModifiers() != null)
	                	{
	                		set = new HashSet<String>(product.getProductInfo().getDefaultModifiers());
	                	}
	                	else
	                	{
	                		set = new HashSet<String>();
	                	}
	                }
	                
	                modifiersList.add( set );
	            }
            }
            // Fires for every item that resolved to a menu product, including alcohol items that
            // were dropped.
            notifyListeners( "onProductQuantityChanged", product );
        }
    }

    /**
     * Clear the order.
     */
    public void clearAll( )
    {
        m_Products.clear();
        modifiersLists.clear(  );
        notifyListeners( "onProductQuantityChanged", Product.class, null );
    }

    /**
     * Retrieve the total count of products in the order.
     * @return Total count of products in the order.
     */
    public int getTotalQuantity( )
    {
        int totalCount = 0;
        Set<String> keys = m_Products.keySet();
        for ( String key : keys )
        {

            Product product = m_Products.get( key );
            totalCount += getQuantityForProduct( product );
        }
        return totalCount;
    }

    /**
     * Retrieves the total order amount.
     * @return The total price of the order.
     */
    public float getTotalPrice( )
    {
        // Each unit adds the base price plus each selected modifier found among the product's
        // modifiers; unknown keys add nothing. Two units at 5.00, one with a 1.50 modifier, total
        // 11.50.
        float totalPrice = 0.0f;
        for ( Product product : m_Products.values() )
        {
            ArrayList<Set<String>> modifiersList = modifiersLists.get( product.getMenuItemUuid() );
            for ( Set<String> modifiersEntry : modifiersList )
            {
                totalPrice += product.price;

                for ( String modifiersKey : modifiersEntry )
                {
                    Product modifierProduct = product.getProductInfo().getProductModifiers().get( modifiersKey );
                    if ( modifierProduct != null )
                    {
                        totalPrice += modifierProduct.price;
                    }
                }
            }
        }

        // Add service fee (if applicable)
        Product serviceFeeProduct;

        // Service type 2 adds a single fee per order, whatever the quantity.
        serviceFeeProduct = ( m_Menu != null && m_Menu.getServiceType() == 2 )
                                ? m_Menu.getServiceFeeProduct()
                                : null;
        if ( serviceFeeProduct != null )
        {
            totalPrice += serviceFeeProduct.getPrice();
        }

        return totalPrice;
    }
    
    public int getTotalAlcoholQuantity()
    {
        int totalCount = 0;
        for (Product cartProduct : m_Products.values())
        {
        	ProductInfo productInfo = cartProduct.getProductInfo();
            if (productInfo.isAlcohol())
            {
            	totalCount += getQuantityForProduct(cartProduct);
            }
        }
        return totalCount;
    }
    
    public boolean isAlcoholLimitReached()
    {
    	// Reaching the limit exactly counts as reached; a limit of 0 is never reached.
    	return ((m_Menu != null) && (m_Menu.getAlcoholLimit() > 0) && (m_Menu.getAlcoholLimit() <= getTotalAlcoholQuantity()));
    }

    /**
     * Determine if the cart is empty.
     * @return True if the cart is empty, false other wise.
     */
    public boolean isEmpty()
    {
        return m_Products.isEmpty();
    }

    /**
     * Retrieves a flag indicating if a product modifier for a product has been set.
     * @param modifierKey The key to the modifier product.
     * @param product The product to check the modifier.
     * @param index The set index of the product.
     * @return true if the modifier has been set, false otherwise.
     */
    public boolean hasModifier( String modifierKey, Product product, int index )
    {
        Set<String> modifierKeys = getModifierKeys( product, index );
        return modifierKeys != null && modifierKeys.contains(modifierKey);
    }

    private Set<String> getModifierKeys( Product product, int index )
    {
        String productMenuItemUuid;
        ArrayList<Set<String>> modifiersList;
        Set<String> modifierKeys;

        productMenuItemUuid = product. getMenuItemUuid();
        modifiersList = modifiersLists.get( productMenuItemUuid );
        // The product must be in the cart. An index outside 0..quantity-1 gives null.
        modifierKeys = ( index < 0 || index >= modifiersList.size() ) ? null : modifiersList.get( index );
        return modifierKeys;
    }

    /**
     * Toggles a modifier flag for a specific <code>Product</code>
     * @param modifierKey The key to the product modifier.
     * @param product The <code>Product</code> to check the modifier.
     * @param index The index for which quantity set to toggle the modifier key on.
     */
    public void toggleModifier( String modifierKey, Product product, int index )
    {
        // An out-of-range index changes nothing and notifies no one.
        Set<String> modifierKeys = getModifierKeys( product, index );
        if ( modifierKeys != null )
        {
            if ( modifierKeys.contains( modifierKey ) )
            {
                modifierKeys.remove( modifierKey );
            }
            else
            {
                modifierKeys.add( modifierKey );
            }
            notifyListeners( "onUpdatedModifierKey" );
        }
    }

    /**
     * Retrieves a <code>JSONObject</code> instance containing the cart order data.
     * @return A JSONObject instance containing the cart order data, or <code>null</code> if the menu has no
     *         stand menu uuid or the cart has no items.
     */
    public JSONObject toJSON()
    {
        JSONObject jsonOrderMenu = null;

        // m_Menu must be set; null is returned when it has no stand menu uuid.
        if (m_Menu.getStandMenuUuid() == null )
        {
            return jsonOrderMenu;
        }

        try
        {
            // Order Menu Items
            JSONArray orderMenuItems = new JSONArray();
            for ( Product product : m_Products.values() )
            {
                if ( product.getMenuItemUuid() == null )
                {
                    continue;
                }
                ArrayList<Set<String>> modifiersList = modifiersLists.get( product.getMenuItemUuid() );
                if ( modifiersList.size() > 0 )
                {
                    JSONObject jsonMenuItem = new JSONObject();
                    // Unit modifier arrays are positional. A unit with no modifiers is written as
                    // {} once any other unit has modifiers, so units ∅, {a}, ∅ give [{},
                    // [{"menu_item_uuid":"a"}], {}]. When no unit has modifiers, the "modifiers"
                    // field is left out.
                    int emptyModifierCount = 0;
                    JSONArray modifiers = null;
                    jsonMenuItem.put( "menu_item_uuid", product.getMenuItemUuid() );
                    jsonMenuItem.put( "quantity", modifiersList.size() );
                    for ( Set<String> modifiersEntry : modifiersList )
                    {
                        if ( modifiersEntry.size() == 0 )
                        {
                            emptyModifierCount += 1;
                            continue;
                        }
                        JSONArray modifiersArray = new JSONArray();
                        for ( String modifiersKey : modifiersEntry )
                        {
                            JSONObject modifier = new JSONObject();
                            modifier.put( "menu_item_uuid", modifiersKey );
                            modifiersArray.put( modifier );
                        }
                        if ( modifiers == null )
                        {
                            modifiers = new JSONArray();
                        }
                        while ( emptyModifierCount > 0 )
                        {
                            modifiers.put( new JSONObject() );
                            emptyModifierCount -= 1;
                        }
                        modifiers.put( modifiersArray );
                    }
                    if ( modifiers != null )
                    {
                        while ( emptyModifierCount > 0 )
                        {
                            modifiers.put( new JSONObject() );
                            emptyModifierCount -= 1;
                        }
                        jsonMenuItem.put( "modifiers", modifiers );
                    }
                    orderMenuItems.put( jsonMenuItem );
                }
            }

            // Add service fee (if applicable)
            if (( m_Menu.getServiceType() == 2 ) && ( orderMenuItems.length() > 0 ))
            {
                // The fee line, with quantity 1, is added only when at least one real item is
                // present.
                Product serviceFeeProduct = m_Menu.getServiceFeeProduct();
                if ( ( serviceFeeProduct != null ) && ( serviceFeeProduct.menuItemUuid != null ) )
                {
                    JSONObject serviceFeeMenuItem = new JSONObject();

                    serviceFeeMenuItem.put( "menu_item_uuid", serviceFeeProduct.menuItemUuid );
                    serviceFeeMenuItem.put( "quantity", new Integer(1) );
                    orderMenuItems.put( serviceFeeMenuItem );
                }
            }
            // An empty order yields null rather than an empty menu object.
            if ( orderMenuItems.length() > 0 )
            {
                jsonOrderMenu = new JSONObject();
                jsonOrderMenu.put( "stand_menu_uuid", m_Menu.getStandMenuUuid() );
                jsonOrderMenu.put( "order_menu_items", orderMenuItems );
            }
        }
        catch (JSONException e)
        {
            // A JSON error is logged, and null is returned unless the outer object had already
            // been created.
            e.printStackTrace();
        }
        return jsonOrderMenu;
    }

    /**
     * Adds a listener to the cart.
     * @param listener A <code>Listener</code> class instance to be notified of <code>Cart</code> changes.
     */
    public void addListener( Listener listener )
    {
        m_Listerners.put( listener, null );
    }

    /**
     * Removes a listener from the <code>Cart</code>.
     * @param listener A listener class instance previously added by <code>addListener()</code>.
     */
    public void removeListener( Listener listener )
    {
        m_Listerners.remove( listener );
    }

    /**
     * Retrieves the class of the listener associated with the <code>Cart</code>.
     * @return The <code>Class</code> of the <code>Listener</code>.
     */
    protected Class getListenerClass( )
    {
        // Subclasses may return a Listener subclass so that extra callbacks can be found by name.
        return Listener.class;
    }

    /**
     * Notifies all listeners.
     * @param methodName The method to call on all listeners.
     */
    protected void notifyListeners( String methodName )
    {
        Method _method = null;
        Class _class;

        _class = getListenerClass( );
        if ( _class != null )
        {
            try
            {
                // The callback is found by name. A name with no public no-argument method notifies
                // no listener, and no error is raised.
                _method = _class.getMethod( methodName );
            }
            catch ( Exception exc ) { }
        }
        if ( ( _method != null ) && m_Listerners != null )
        {
            // The copy lets listeners add or remove themselves during a callback, and it keeps
            // them strongly held while the loop runs.
            HashSet<Listener> listenerCopy = new HashSet<Listener>( m_Listerners.keySet( ) );
            for ( Listener listener : listenerCopy )
            {
                try
                {
                    // An exception from one listener is dropped and does not stop the rest.
                    _method.invoke( listener );
                }
                catch ( Exception exc )
                {
                }
            }
        }
    }

    /**
     * Notifies all listeners.
     * @param methodName The method to call on all listeners.
     * @param param The parameter to pass to the listener method.
     */
    protected void notifyListeners( String methodName, Object param )
    {
        notifyListeners( methodName, param != null ? param.getClass() : null, param );
    }

    /**
     * Notifies all listeners through the method that takes one parameter of the given type, so a
     * null param still finds it.
     */
    protected void notifyListeners( String methodName, Class _paramClass, Object param )
    {
        Method _method = null;
        Class _class;

        _class = getListenerClass( );
        if ( ( _class != null ) && ( _paramClass != null ) )
        {
            try
            {
                // getMethod needs the exact parameter type. Called without one, a null param, or
                // one whose runtime class differs from the declared type, finds no method, so no
                // listener is called.
                _method = _class.getMethod( methodName, _paramClass );
            }
            catch ( Exception exc ) { }
        }
        if ( ( _method != null ) && m_Listerners != null )
        {
            HashSet<Listener> listenerCopy = new HashSet<Listener>( m_Listerners.keySet( ) );
            for ( Listener listener : listenerCopy )
            {
                try
                {
                    _method.invoke( listener, param );
                }
                catch ( Exception exc )
                {
                }
            }
        }
    }

    /**
     * Retrieves a <code>Stand</code> associated with this <code>Cart</code> object.
     * @return A <code>Stand</code> instance representing the stand associated with this <code>Cart</code>.
     */
    public Stand getStand( )
    {
        return m_Stand;
    }

    /**
     * Sets the <code>Stand</code> associated with this <code>Cart</code>.
     * @param stand The <code>Stand</code> associated with this <code>Cart</code>.
     */
    public void setStand( Stand stand )
    {
        m_Stand = stand;
    }

    /**
     * Retrieves the <code>Menu</code> associated with this <code>Cart</code>.
     * @return The <code>Menu</code> associated with this <code>Cart</code>.
     */
    public Menu getMenu( )
    {
        return m_Menu;
    }

    /**
     * Set the <code>Menu</code> associated with this <code>Cart</code>.
     * @param menu The <code>Menu</code> associated with this <code>Cart</code>.
     */
    public void setMenu( Menu menu )
    {
        m_Menu = menu;
    }

    /**
     * No-op callbacks; override only those needed. Names and parameter types must match what
     * notifyListeners looks up.
     */
    public static class Listener
    {
        public void onProductQuantityChanged( Product product )
        {
        }
        
        public void onAlchoholLimitAccessChanged()
        {
        }
        
        public void onUpdatedModifierKey()
        {
        }
    }
}
