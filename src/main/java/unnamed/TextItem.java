package unnamed;

// Описание одной функциональной единицы
// Включает в себя отображаемый текст, описание и местоположение
public final class TextItem
{
	public String text; // Отображаемый текст
	public String countryCode; // Кусочек символов, который описывает элемент
			
	public int x;
	public int y;
	public int width;
	public int height;
}
