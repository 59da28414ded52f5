/*
 * Plain holder for one mail box list row, with every value kept as a public string field.
 */
package site.talk.aqua;

//GridView設定のListitemを変更しやすいようにしたもの
public class Item_MailBox {
	public String mail_seq; // メールSEQ
	public String mail_list_name;
	public String mail_list_title;
	public String mail_list_age;
	public String mail_list_area;
	public String mail_list_image;
	public String mail_list_send_type;
	public String mail_list_read;
}
