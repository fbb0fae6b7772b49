/*
 * Declares goods-category flags, each one bit of an int, so several categories combine into one
 * code by bitwise OR. The 25 constants use bits 0 to 24, each bit exactly once.
 */
package com.seldevan.cons;

/**
 * @ClassName GoodsCata
 */
public interface GoodsCata {

    int FRESH_MEAT = 8; // 鲜肉（猪肉、牛羊肉）
    /**
     * 8 << 20 is bit 23, 8388608; FRESH_MEAT_OTHER takes bit 24.
     */
    int FRESH_BEEF_MUTTON = FRESH_MEAT << 20; // 鲜牛羊肉
    int FRESH_MEAT_OTHER = FRESH_BEEF_MUTTON << 1;
    
    int AQUATIC = 32; // 水产品（鱼虾蟹）
    int BEAN_PRODUCTIONS = AQUATIC << 1; // 豆制品
    /**
     * 64 << 7 is bit 13, 8192; MILK, SAUCE, IMM_FOOD, PICKLES and PRE_MADE_DISHES chain on through
     * bits 14 to 18.
     */
    int EGG = BEAN_PRODUCTIONS << 7; // 蛋类
    int MILK = EGG << 1; // 奶类
    int SAUCE = MILK << 1; // 酱类
    
    int IMM_FOOD = SAUCE << 1; // 速冻食品
    int STAPLE_FOOD = 2; // 主食（各种粮食）
    int FRUIT = STAPLE_FOOD << 21; // 水果
    int VEGETABLE = 1; // 蔬菜
    int NON_STAPLE_FOOD = VEGETABLE << 2; // 副食（肉蛋奶干货等）
    int OIL = VEGETABLE << 12; // 油类（花生油、大豆油、调和油、胡麻油等）

    int OTHER_INGREDIENT = NON_STAPLE_FOOD << 18;
    int FOOD_HALF = OTHER_INGREDIENT << 1;
    int FOOD_ADDITIVE = 524288;
    int PICKLES = IMM_FOOD << 1;
    int PRE_MADE_DISHES = PICKLES << 1;
    
    int TABLEWARE = 256;
    int BEVERAGE = 1024; // 饮品类（茶叶、酒类、饮料等）
    int NOODLE = 128; // 面糕
    int FROZEN_MEAT = 16;

    int SEASONING = 2048; // 调味品类（盐、味精、醋等）
    int OTHER = 512; // 其他
}
