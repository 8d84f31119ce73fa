/*
 * A list of question alternatives with linear lookups by code or by order: the index methods
 * return -1 when nothing matches, the find methods throw IndexOutOfBoundsException, and maxCode
 * scans for the largest code.
 */
package quanolin.sure.data;

import java.util.ArrayList;

public class AlternativeList extends ArrayList<Question.Alternative> {
	private static final long serialVersionUID = -4195116907034120742L;


	public AlternativeList()
	{
	}

	public AlternativeList(int capacity) {
		super(capacity);
	}

	public int indexOfCode(int code) {
		for(int i=0; i<size(); i++)
			if(get(i).getCode()==code)
				return i;
		return -1;
	}

	public int indexOfOrder(int order) {
		for(int i=0; i<size(); i++)
			if(get(i).getOrd()==order)
				return i;
		return -1;
	}

	public Question.Alternative findByCode(int code)
	{
		for(int i=0; i<size(); i++)
			if(get(i).getCode()==code)
				return get(i);
		throw new IndexOutOfBoundsException();

	}

	public Question.Alternative findByOrder(int ord)
	{
		for(int i=0; i<size(); i++)
			if(get(i).getOrd()==ord)
				return get(i);
		throw new IndexOutOfBoundsException();
	}

	public int maxCode()
	{
		// Starting at 0 means that an empty list, or one whose codes are all zero or negative,
		// returns 0.
		short max = 0;
		for(int i=0; i<size(); i++)
			if(max<get(i).getCode())
				max = get(i).getCode();
		return max;
	}
}
