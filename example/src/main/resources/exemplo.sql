-- Tabelas e dados da aplicação de exemplo
create table Produto (
	id int identity primary key,
	nome varchar(100) not null,
	preco decimal(12,2)
);
insert into Produto (nome, preco) values ('Caneta', 2.50);
insert into Produto (nome, preco) values ('Caderno', 15.90);
insert into Produto (nome, preco) values ('Mochila', 120.00);
