/*
 * Holds a product ID and a settle type as two public strings.
 */
package site.talk.aqua;

//GridView設定のListitemを変更しやすいようにしたもの
public class Item_Money {
	public String money_product_id;
 	public String settle_type;
}
